/*
 * Turns a parsed product listing into the app's model objects. The nested Product class, with its
 * Category and PurchaseOptions classes, holds the raw entries through plain setters.
 * convertToProduct walks the product list and copies each entry into a new
 * org.belrenex.android.model.Product. Along the way it wraps categories in ProductCategory objects
 * and hands purchase options to convertPurchaseOptions. That helper checks four option slots in a
 * fixed order and calls one converter per present slot, each stamping a numeric type code from 0
 * to 3. The product list must be set before conversion is called.
 */
package org.belrenex.android.service.parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.belrenex.android.model.Difficulty;
import org.belrenex.android.model.ProductCategory;
import org.belrenex.android.model.ProductImage;
import org.belrenex.android.model.PurchaseOption;
import org.belrenex.android.model.SubProduct;

/**
 * Response holder whose only own state is the product list; conversion reads that list and never
 * changes it.
 */
public class ProductResponse extends AbstractResponse {
    /**
     * Entries to convert; stays null until setProduct is called, and convertToProduct does not
     * guard against null.
     */
    private List<Product> product;

    public List<Product> getProduct() {
        return product;
    }

    public void setProduct(List<Product> product) {
        this.product = product;
    }

    /**
     * Builds one model product per entry in the same order as the list, so result index i
     * corresponds to product index i; an empty list yields an empty result, and each call creates
     * fresh model objects.
     */
    public List<org.belrenex.android.model.Product> convertToProduct() {
        // The model Product is written fully qualified because the nested Product class below
        // takes the simple name inside this file.
        List<org.belrenex.android.model.Product> result = new ArrayList<org.belrenex.android.model.Product>();

        // Iterating a null list throws NullPointerException, so setProduct must have been called
        // first.
        for (Product p : product) {
            org.belrenex.android.model.Product modelProduct = new org.belrenex.android.model.Product();
            modelProduct.setBgproductid(p.getBgproductid());
            modelProduct.setTitle(p.getTitle());
            modelProduct.setType(p.getType());
            modelProduct.setAuthor(p.getAuthor());
            // Difficulty is already a model type here, so it is copied as is.
            modelProduct.setDifficulty(p.getDifficulty());

            // When categories is null the model's categories are left unset rather than set to an
            // empty set; an empty list does produce an empty set.
            if (p.getCategories() != null) {
                // A HashSet does not keep insertion order, so the category order from the response
                // is lost.
                Set<ProductCategory> productCategories = new HashSet<ProductCategory>();

                for (Product.Category cat : p.getCategories()) {
                    // Each Category is reduced to its string and wrapped in a new ProductCategory.
                    productCategories.add(new ProductCategory(cat.getCategory()));
                }

                modelProduct.setCategories(productCategories);
            }

            // These values are copied unchanged; price, pages, length and year stay strings and
            // are not parsed.
            modelProduct.setLength(p.getLength());
            modelProduct.setPages(p.getPages());
            modelProduct.setShortdescription(p.getShortdescription());
            modelProduct.setFulldescription(p.getFulldescription());
            modelProduct.setPrice(p.getPrice());
            modelProduct.setCurrency(p.getCurrency());
            modelProduct.setPurchaseurl(p.getPurchaseurl());
            modelProduct.setPublisher(p.getPublisher());
            modelProduct.setYear(p.getYear());
            modelProduct.setEdition(p.getEdition());
            modelProduct.setRetoldby(p.getRetoldby());
            // iconRef (a Long) and icon (a ProductImage) are copied separately, and nothing here
            // checks that they agree.
            modelProduct.setIconRef(p.getIconRef());
            modelProduct.setIcon(p.getIcon());
            // Images are already model ProductImage objects, so they are handed over without
            // conversion.
            modelProduct.setImages(p.getImages());

            // The purchase options object goes straight in and convertPurchaseOptions dereferences
            // it, so an entry whose purchaseoptions is null makes this throw NullPointerException.
            List <PurchaseOption> purchaseoptions = convertPurchaseOptions(p.getPurchaseoptions());
            modelProduct.setPurchaseoptions(purchaseoptions);

            result.add(modelProduct);
        }

        return result;
    }

    /**
     * Collects zero to four options in fixed slot order (free app, free reader, premium app,
     * premium reader), whatever order they were set in. For example, if only premiumreader and
     * freapp are non-null, the result is [type 0, type 3]. Null slots are skipped, so four null
     * slots give an empty list rather than null.
     */
    private List<PurchaseOption> convertPurchaseOptions(org.belrenex.android.service.parser.ProductResponse.Product.PurchaseOptions purchaseoptions) {
        List<PurchaseOption> modelPurchaseOptions = new ArrayList<PurchaseOption>();

        if (purchaseoptions.getFreapp() != null) {
            modelPurchaseOptions.add(convertFreeApp(purchaseoptions.getFreapp()));
        }

        if (purchaseoptions.getFreereader() != null) {
            modelPurchaseOptions.add(convertFreeReader(purchaseoptions.getFreereader()));
        }

        if (purchaseoptions.getPremiumapp() != null) {
            modelPurchaseOptions.add(convertPremiumApp(purchaseoptions.getPremiumapp()));
        }

        if (purchaseoptions.getPremiumreader() != null) {
            modelPurchaseOptions.add(convertPremiumReader(purchaseoptions.getPremiumreader()));
        }

        return modelPurchaseOptions;
    }

    /**
     * A free app option carries only applicationid and purchaseurl; price, currency, productid and
     * the other fields keep PurchaseOption's defaults.
     */
    private PurchaseOption convertFreeApp(org.belrenex.android.service.parser.ProductResponse.Product.PurchaseOptions.FreeApp freeApp) {
        PurchaseOption purchaseOption = new PurchaseOption();
        purchaseOption.setApplicationid(freeApp.getApplicationid());
        purchaseOption.setPurchaseurl(freeApp.getPurchaseurl());
        // type 0: free app
        purchaseOption.setType(0);
        return purchaseOption;
    }

    /**
     * Reader options use productid and ac instead of applicationid, and only this free reader
     * variant passes subproducts along.
     */
    private PurchaseOption convertFreeReader(org.belrenex.android.service.parser.ProductResponse.Product.PurchaseOptions.FreeReader freeReader) {
        PurchaseOption purchaseOption = new PurchaseOption();
        purchaseOption.setProductid(freeReader.getProductid());
        purchaseOption.setAc(freeReader.getAc());
        purchaseOption.setSubproducts(freeReader.getSubproducts());
        // type 1: free reader
        purchaseOption.setType(1);
        return purchaseOption;
    }

    /**
     * Premium app is the only variant that carries applicationid, price, currency and purchaseurl
     * together.
     */
    private PurchaseOption convertPremiumApp(org.belrenex.android.service.parser.ProductResponse.Product.PurchaseOptions.PremiumApp premiumApp) {
        PurchaseOption purchaseOption = new PurchaseOption();
        purchaseOption.setApplicationid(premiumApp.getApplicationid());
        purchaseOption.setPrice(premiumApp.getPrice());
        purchaseOption.setCurrency(premiumApp.getCurrency());
        purchaseOption.setPurchaseurl(premiumApp.getPurchaseurl());
        // type 2: premium app
        purchaseOption.setType(2);
        return purchaseOption;
    }

    /**
     * Premium reader has price and currency but no purchaseurl and no subproducts, so those stay
     * unset on the returned option.
     */
    private PurchaseOption convertPremiumReader(org.belrenex.android.service.parser.ProductResponse.Product.PurchaseOptions.PremiumReader premiumReader) {
        PurchaseOption purchaseOption = new PurchaseOption();
        purchaseOption.setProductid(premiumReader.getProductid());
        purchaseOption.setAc(premiumReader.getAc());
        purchaseOption.setPrice(premiumReader.getPrice());
        purchaseOption.setCurrency(premiumReader.getCurrency());
        // type 3: premium reader
        purchaseOption.setType(3);
        return purchaseOption;
    }


    /**
     * Mutable holder for one product as received, read field by field by convertToProduct.
     * categories and purchaseoptions use the nested types below and are converted, while the other
     * fields are copied as they are.
     */
    public static final class Product {
        private Long id;
        private String bgproductid;
        private String title;
        private String type;
        private String author;
        private Difficulty difficulty;
        /**
         * Each category arrives as an object holding one string, and the list becomes a set of
         * ProductCategory in the model.
         */
        private List<Category> categories;
        private String length;
        private String pages;
        private String shortdescription;
        private String fulldescription;
        private String price;
        private String currency;
        private String purchaseurl;
        private String publisher;
        private String year;
        private String edition;
        private String retoldby;
        private Long iconRef;
        private ProductImage icon;
        private List<ProductImage> images;
        /**
         * Groups the four optional purchase variants, any of which may be null.
         */
        private PurchaseOptions purchaseoptions;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getBgproductid() {
            return bgproductid;
        }

        public void setBgproductid(String bgproductid) {
            this.bgproductid = bgproductid;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public Difficulty getDifficulty() {
            return difficulty;
        }

        public void setDifficulty(Difficulty difficulty) {
            this.difficulty = difficulty;
        }

        public List<Category> getCategories() {
            return categories;
        }

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }

        public String getLength() {
            return length;
        }

        public void setLength(String length) {
            this.length = length;
        }

        public String getPages() {
            return pages;
        }

        public void setPages(String pages) {
            this.pages = pages;
        }

        public String getShortdescription() {
            return shortdescription;
        }

        public void setShortdescription(String shortdescription) {
            this.shortdescription = shortdescription;
        }

        public String getFulldescription() {
            return fulldescription;
        }

        public void setFulldescription(String fulldescription) {
            this.fulldescription = fulldescription;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getPurchaseurl() {
            return purchaseurl;
        }

        public void setPurchaseurl(String purchaseurl) {
            this.purchaseurl = purchaseurl;
        }

        public String getPublisher() {
            return publisher;
        }

        public void setPublisher(String publisher) {
            this.publisher = publisher;
        }

        public String getYear() {
            return year;
        }

        public void setYear(String year) {
            this.year = year;
        }

        public String getEdition() {
            return edition;
        }

        public void setEdition(String edition) {
            this.edition = edition;
        }

        public String getRetoldby() {
            return retoldby;
        }

        public void setRetoldby(String retoldby) {
            this.retoldby = retoldby;
        }

        public ProductImage getIcon() {
            return icon;
        }

        public void setIcon(ProductImage icon) {
            this.icon = icon;
        }

        public List<ProductImage> getImages() {
            return images;
        }

        public void setImages(List<ProductImage> images) {
            this.images = images;
        }

        public PurchaseOptions getPurchaseoptions() {
            return purchaseoptions;
        }

        public void setPurchaseoptions(PurchaseOptions purchaseoptions) {
            this.purchaseoptions = purchaseoptions;
        }

        public Long getIconRef() {
            return iconRef;
        }

        public void setIconRef(Long iconRef) {
            this.iconRef = iconRef;
        }

        /**
         * Wrapper around a single category string; convertToProduct reads only getCategory.
         */
        public static final class Category {
            private String category;

            public String getCategory() {
                return category;
            }

            public void setCategory(String category) {
                this.category = category;
            }
        }

        /**
         * Each of the four slots is optional, and convertPurchaseOptions turns every non-null slot
         * into its own PurchaseOption.
         */
        public static final class PurchaseOptions {
            /**
             * Slots map to type codes in declaration order: freapp 0, freereader 1, premiumapp 2,
             * premiumreader 3.
             */
            private FreeApp freapp;
            private FreeReader freereader;
            private PremiumApp premiumapp;
            private PremiumReader premiumreader;

            public FreeApp getFreapp() {
                return freapp;
            }

            public void setFreapp(FreeApp freapp) {
                this.freapp = freapp;
            }

            public FreeReader getFreereader() {
                return freereader;
            }

            public void setFreereader(FreeReader freereader) {
                this.freereader = freereader;
            }

            public PremiumApp getPremiumapp() {
                return premiumapp;
            }

            public void setPremiumapp(PremiumApp premiumapp) {
                this.premiumapp = premiumapp;
            }

            public PremiumReader getPremiumreader() {
                return premiumreader;
            }

            public void setPremiumreader(PremiumReader premiumreader) {
                this.premiumreader = premiumreader;
            }

            /**
             * Identifies an app by applicationid plus purchaseurl and has no price fields,
             * matching its type 0 conversion.
             */
            public static final class FreeApp {
                private String applicationid;
                private String purchaseurl;

                public String getApplicationid() {
                    return applicationid;
                }

                public void setApplicationid(String applicationid) {
                    this.applicationid = applicationid;
                }

                public String getPurchaseurl() {
                    return purchaseurl;
                }

                public void setPurchaseurl(String purchaseurl) {
                    this.purchaseurl = purchaseurl;
                }
            }

            /**
             * The only variant holding subproducts, a list of model SubProduct objects passed on
             * unchanged.
             */
            public static final class FreeReader {
                private String productid;
                private String ac;
                private List<SubProduct> subproducts;

                public String getProductid() {
                    return productid;
                }

                public void setProductid(String productid) {
                    this.productid = productid;
                }

                public String getAc() {
                    return ac;
                }

                public void setAc(String ac) {
                    this.ac = ac;
                }

                public List<SubProduct> getSubproducts() {
                    return subproducts;
                }

                public void setSubproducts(List<SubProduct> subproducts) {
                    this.subproducts = subproducts;
                }
            }

            /**
             * Priced app variant; convertPremiumApp copies all four of its fields.
             */
            public static final class PremiumApp {
                private String applicationid;
                private String price;
                private String currency;
                private String purchaseurl;

                public String getApplicationid() {
                    return applicationid;
                }

                public void setApplicationid(String applicationid) {
                    this.applicationid = applicationid;
                }

                public String getPrice() {
                    return price;
                }

                public void setPrice(String price) {
                    this.price = price;
                }

                public String getCurrency() {
                    return currency;
                }

                public void setCurrency(String currency) {
                    this.currency = currency;
                }

                public String getPurchaseurl() {
                    return purchaseurl;
                }

                public void setPurchaseurl(String purchaseurl) {
                    this.purchaseurl = purchaseurl;
                }
            }

            /**
             * Priced reader variant; convertPremiumReader copies all four of its fields, and the
             * option gets no purchaseurl because this class has none.
             */
            public static final class PremiumReader {
                private String productid;
                private String ac;
                private String price;
                private String currency;

                public String getProductid() {
                    return productid;
                }

                public void setProductid(String productid) {
                    this.productid = productid;
                }

                public String getAc() {
                    return ac;
                }

                public void setAc(String ac) {
                    this.ac = ac;
                }

                public String getPrice() {
                    return price;
                }

                public void setPrice(String price) {
                    this.price = price;
                }

                public String getCurrency() {
                    return currency;
                }

                public void setCurrency(String currency) {
                    this.currency = currency;
                }
            }
        }
    }
}

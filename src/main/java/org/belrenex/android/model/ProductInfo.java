/*
 * Plain product data holder with its own Long id rather than extending BaseEntity. It holds a
 * purchase URL, an application id, the bgproductid value and a product image. All fields are
 * nullable and set only through the setters, with no checks.
 */
package org.belrenex.android.model;

public class ProductInfo {

    private Long       id;
    /**
     * The image is kept both as a reference id and as a ProductImage object. Each setter changes
     * only its own field.
     */
    private Long       imageRef;
    private String     purchaseurl;
    private String     applicationid;
    private String     bgproductid;
    private ProductImage productimage;

    public Long getImageRef() {
        return imageRef;
    }

    public void setImageRef(Long imageRef) {
        this.imageRef = imageRef;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public ProductImage getProductimage() {
        return productimage;
    }

    public void setProductimage(ProductImage image) {
        this.productimage = image;
    }

    public String getBgproductid() {
        return bgproductid;
    }

    public void setBgproductid(String bgproductid) {
        this.bgproductid = bgproductid;
    }
}

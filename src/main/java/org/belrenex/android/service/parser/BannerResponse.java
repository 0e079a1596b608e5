/*
 * Holds a parsed banner list whose nesting follows the JSON: each banner has a bannerinfo, with an
 * application and a reader, plus a product image. It flattens these into ProductInfo models. As an
 * AbstractResponse, it can be built by BindingParser.parse, whose mapper ignores unknown JSON
 * properties.
 */
package org.belrenex.android.service.parser;

import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.model.ProductImage;
import org.belrenex.android.model.ProductInfo;

public class BannerResponse extends AbstractResponse {
	
	private List<Banner> banner;

	public List<Banner> getBanner() {
		return banner;
	}

	public void setBanner(List<Banner> banner) {
		this.banner = banner;
	}
	
	/**
	 * Converts JSON response to plain list of banners.
	 * @return List of banners.
	 */
	public List<ProductInfo> convertToBanners() {					
		List<ProductInfo> result = new ArrayList<ProductInfo>();
		// A response without a banner array gives an empty list.
		if(banner == null) {
			return result;
		}
		
		// One ProductInfo is made per banner, in list order, and empty entries are not filtered
		// out.
		for(Banner item : banner) {
			ProductInfo modelBanner = new ProductInfo();
			
			Banner.BannerInfo bannerinfo = item.getBannerinfo();
			// Each nested part is optional; a missing bannerinfo, application or reader leaves the
			// matching model fields unset.
			if(bannerinfo != null) {
				Banner.BannerInfo.Application application = bannerinfo.getApplication();
				if(application != null) {
					modelBanner.setApplicationid(application.getApplicationid());
					modelBanner.setPurchaseurl(application.getPurchaseurl());
				}
				
				Banner.BannerInfo.Reader reader = bannerinfo.getReader();
				if(reader != null) {
					modelBanner.setBgproductid(reader.getBgproductid());
				}
			
			}
			
			// The image is copied even when bannerinfo is absent, so a banner with only an image
			// still yields an entry.
			modelBanner.setProductimage(item.getProductimage());			
			
			result.add(modelBanner);
		}								
		return result;
	}


	/**
	 * Property names are lowercase, as bound through these getters and setters, so they must match
	 * the JSON keys exactly.
	 */
	public static final class Banner {
		
		private BannerInfo bannerinfo;
		private ProductImage productimage;
		
		public BannerInfo getBannerinfo() {
			return bannerinfo;
		}
		public void setBannerinfo(BannerInfo bannerinfo) {
			this.bannerinfo = bannerinfo;
		}
		public ProductImage getProductimage() {
			return productimage;
		}
		public void setProductimage(ProductImage productimage) {
			this.productimage = productimage;
		}
		
		public static final class BannerInfo {
			
			private Application application;
			private Reader reader;

			public Application getApplication() {
				return application;
			}

			public void setApplication(Application application) {
				this.application = application;
			}

			public Reader getReader() {
				return reader;
			}

			public void setReader(Reader reader) {
				this.reader = reader;
			}
			
			/**
			 * Only bgproductid is read from the reader block.
			 */
			public static final class Reader {
				
				private String bgproductid;

				public String getBgproductid() {
					return bgproductid;
				}

				public void setBgproductid(String bgproductid) {
					this.bgproductid = bgproductid;
				}				
			}
			
			/**
			 * Carries the application id and purchase URL that are copied into ProductInfo.
			 */
			public static final class Application {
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
		}
	}	
}

/*
 * Stand-in for the share library's Platform (cn.sharesdk), which no package registry serves.
 * OnekeyShare offers one platform, Android's share chooser, under the name "Wechat": the
 * platform this app's WXEntryActivity serves, for which callers fill in a web page share
 * (title, text and url).
 */
package cn.sharesdk.framework;

public class Platform {

	public static final int SHARE_WEBPAGE = 4;

	/** What a ShareContentCustomizeCallback fills in; OnekeyShare reads text, title and url. */
	public static class ShareParams {
		private String text;
		private String title;
		private String url;
		private String titleUrl;
		private String siteUrl;
		private String imagePath;
		private String imageUrl;
		private int shareType;

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}

	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

package jp.peldero.silentcamera;

import java.io.Serializable;

/**
 * One bookmark or history entry. Its class name and serialVersionUID must stay unchanged, or saved
 * bookmark and history files can no longer be read.
 */
public class PageData implements Serializable {

	/**リスト表示用クラス**/

	private static final long serialVersionUID = 1000814345621616432L;

	private byte[] favicon;
	private String title;
	private String url;

	public PageData(final byte[] favicon, final String title, final String url) {
		this.favicon = favicon;
		this.title = title;
		this.url = url;
	}

	public byte[] getFavicon() {
		return this.favicon;
	}

	public String getTitle() {
		return this.title;
	}

	public String getUrl() {
		return this.url;
	}
}

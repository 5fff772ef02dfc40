package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;

/**
 * WebViewClient of the comment list: links tapped in the list are routed to native pages.
 */
class CommentWebViewClient extends UrlRouteWebViewClient {

	/**
	 * The page whose comment list this client serves.
	 */
	final CommentPage page;

	CommentWebViewClient(CommentPage page) {
		this.page = page;
	}
}

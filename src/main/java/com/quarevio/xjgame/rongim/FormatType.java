package com.quarevio.xjgame.rongim;

/**
 * The format of the service's answer, named in the request path.
 */
public enum FormatType {
	/**
	 * The name goes into the path as it stands: getToken.json.
	 */
	json
}

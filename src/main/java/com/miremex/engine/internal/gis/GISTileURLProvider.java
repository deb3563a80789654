/*
 * Builds map tile URLs from tile x, y and zoom, using a prefix and a format that are each decoded
 * from EncodedText once, when the class loads.
 */
package com.miremex.engine.internal.gis;

import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.gis.ITileURLProvider;
import com.miremex.engine.internal.EncodedText;

@MireMexInternalAPI
public class GISTileURLProvider implements ITileURLProvider {
	
	private static final String urlPrefix = new EncodedText(new long[]{961934108357576460L, -9133251604825150267L, -3624527898151534054L, -5988083889710552579L, 1967590076802285200L, -7723718003903142087L}).toString();
	private static final String urlFormat = new EncodedText(new long[]{8835816568233635413L, 2976105604306431377L, 5007943718985037323L}).toString();

	private static final long serialVersionUID = 8348627357809386303L;
	
	/**
	 * Fills the format with zoom, x and y in that order, runs only that part through
	 * TileURLEncoder, and appends it to the unencoded prefix.
	 */
	@Override
	public String getTileURL(int x, int y, int zoom) {
		return new StringBuilder(urlPrefix).append(TileURLEncoder.encode(String.format(urlFormat, zoom, x, y))).toString();

	}

	@Override
	public String getSourceName() {
		return new EncodedText(new long[]{8587068513538108127L, -8077699975946542278L}).toString();
	}

}

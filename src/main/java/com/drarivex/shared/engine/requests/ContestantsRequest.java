/*
 * Fetches the contestants as a ContestantJson array. The constructor passes everything to
 * ServerRequest, and handleData reads the response stream through the parser, logging before and
 * after.
 */
package com.drarivex.shared.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.ContestantParser;
import com.drarivex.shared.engine.types.ContestantJson;

import java.io.InputStream;

/**
 * Represents a request to the server to get the contestants
 *
 */
public class ContestantsRequest extends ServerRequest<ContestantJson[]> {

	public ContestantsRequest(String url, Http.CacheMode cacheMode, ContestantParser parser,
			ServerRequestListener<ContestantJson[]> listener) {
		super(url, cacheMode, parser, listener);
	}

	/** {@inheritDoc} */
	@Override
	protected ContestantJson[] handleData(InputStream inputStream, String encoding) throws Exception {
        Meldelio.evaluateEvent(this, "handleData", new Object[] { inputStream, encoding });
		
        Log.debug(getClass(), "handleData()");
		
        // The third parse argument is true here; any exception from parse leaves this method
        // unhandled, as it declares throws Exception.
        ContestantJson[] result = mParser.parse(inputStream, encoding, true);
		
        // Concatenating an array logs its type and identity hash, not its elements.
        Log.debug(getClass(), "#$# result: " + result);
		
        return result;
	}
}

package org.belrenex.android.service.parser;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.belrenex.android.bookshelf.R;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.util.Logger;

/**
 * Common binding parser. NOTE: it converts POJO to JSON too when pushing data to
 * the server hence the name "marshal".
 *  
 * 
 */
public final class BindingParser {


	/**
	 * A single mapper, configured once in the static block, serves every parse and marshal call.
	 */
	protected final static ObjectMapper mapper;
	private final static int SUCCESS_CODE = 0;
	private final static int DUPLICATE_TS_CODE = 3001;

	static {
		mapper = new ObjectMapper();

		// Unknown JSON fields are ignored, so extra server fields do not break parsing into these
		// response classes.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Creates POJO from an InputStream of JSON data.
	 * 
	 * @param inputStream
	 * @param resultClass
	 * @return Newly built instance of class T.
	 * @throws ServiceException
	 */
	public static <T extends AbstractResponse> T parse(final InputStream inputStream, final Class<T> resultClass) throws ServiceException {
		if (inputStream == null) {
			throw new ServiceException(R.string.parsing_exception);
		}

		T result = null;		
		try {
			result = mapper.readValue(inputStream, resultClass);
		} catch (IOException e) {
			Logger.logThrowable(e);
			throw new ServiceException(R.string.parsing_exception);
		}
		finally {
			// The stream is closed on both success and parse failure, and close errors are
			// ignored.
			try {
				inputStream.close();
			} catch (IOException e) {
				// problem trying to close.
			}
		}

		// Accepted codes are 0 and 3001 (DUPLICATE_TS_CODE). A null or any other code raises
		// operation_error_code carrying the code.
		final Integer code = result.getOperationCode();
		// Tested before the success check so that 5003 gets its own please_try_another message.
		if(code != null && code.intValue() == 5003) throw new ServiceException(R.string.please_try_another, code);
		if (code != null && (code.equals(SUCCESS_CODE) || code.equals(DUPLICATE_TS_CODE))) {
			return result;
		} else {
			final String errStr = "Failed to assemble " + result.getClass().getSimpleName() + ". Server returned OperationCode = [" + code + "]";
			Logger.error(errStr);

			if (result.getMessage() != null) {
				Logger.error(result.getMessage());
			}
			throw new ServiceException(R.string.operation_error_code, code);
		}
	}

	/**
	 * 'Marshals' POJO to JSON string. (Really just Jackson ...)
	 * 
	 * @param aObject
	 * @return JSON String built from POJO.
	 */
	public static String marshal(final Object aObject) throws ServiceException {
		// Jackson IOException is reported as parsing_exception, the same as in parse.
		try {
			return mapper.writeValueAsString(aObject);
		} catch (IOException e) {
			Logger.logThrowable(e);
			throw new ServiceException(R.string.parsing_exception);
		}
	}
}

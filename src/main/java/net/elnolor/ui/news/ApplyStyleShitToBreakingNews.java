package net.elnolor.ui.news;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.elnolor.utils.CommonFactory;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the page HTML for a news item: the template stylesheet applied to the html file when the
 * template exists, otherwise the file as is; null on failure.
 */
public class ApplyStyleShitToBreakingNews extends AsyncTask<ApplyStyleShitToBreakingNews.In, String, String> {
	
	public static class In {
		File template;
		File html;
		
		public In(File template, File html) {
			this.template = template;
			this.html = html;
		}
	}
	
	private Logger logger = LoggerFactory.getLogger(S.log.breakingNews);

	@Override
	protected String doInBackground(In... params) {
		
		// Only the first In is used.
		File template = params[0].template;
		if (template.exists())return transform(params[0]);
		else {
			try {
				return CommonUtils.convertStreamToStringAndClose(new FileInputStream(params[0].html));
			} catch (FileNotFoundException e) {
				logger.error("error", e);
				return null;
			}
		}
	}

	/**
	 * Any exception, including a bad stylesheet or html file, gives null, which the pager shows as
	 * its error page.
	 */
	private String transform(In params) {
        // Use the TransformerFactory to instantiate a Transformer that will work with
        // the stylesheet you specify. This method call also processes the stylesheet
        // into a compiled Templates object.
        TransformerFactory factory = CommonFactory.getInstanceTransformerFactory();
        
        StringWriter sw = null;
        try {
	        Transformer transformer =
	                factory.newTemplates(new StreamSource( params.template ))
	                              .newTransformer();
	        
	        // Use the Transformer to apply the associated Templates object to the html document
	        // and write the output into a string.
	
	        sw = new StringWriter();
	        transformer.transform(new StreamSource(params.html),
	                              new StreamResult(sw));

	        return sw.toString();
        } catch (Exception e) {
			logger.error("error", e);
			return null;
		}
        finally {
        	// Closing a StringWriter has no effect; any IOException is only logged.
        	if (sw != null)
        		try {
					sw.close();
				} catch (IOException e) {
					logger.error("error", e);
				}
        }
	}

}

/*
 * Fills a Container from raw HTML by regex. The title comes from the first title element, and the
 * first paragraph is built from the text of the leading p elements.
 */
package net.elnolor.replica.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elnolor.replica.model.Container;

public class HtmlParser {
	private static final int MAX_FIRST_PARAGRAPH_SIZE = 256;

	public static void parse(String data, Container container) {
		Pattern titlePattern = Pattern.compile("(?s)<title>(.*?)</title>");
		Pattern paraPattern = Pattern.compile("(?s)<p>(.*?)</p>");
		
		Matcher titleMatcher = titlePattern.matcher(data);
		if(titleMatcher.find()) {
			container.title = HTMLEntities.unhtmlentities(titleMatcher.group(1));
		}
		Matcher paraMatcher = paraPattern.matcher(data);
		StringBuilder sb = new StringBuilder(MAX_FIRST_PARAGRAPH_SIZE);
		while(paraMatcher.find()) {
			// Inner tags are removed before entities are decoded.
			String para = HTMLEntities.unhtmlentities(paraMatcher.group(1).replaceAll("(?s)<.*?>",""));
			if(sb.length()!=0) {
				sb.append('\n');
			}
			sb.append(para);
			// Paragraphs are joined with newlines until the text passes 256 characters, then cut
			// to exactly 256. For example, paragraphs of 200 and 100 characters give 301
			// characters, which become 256.
			if(sb.length() > MAX_FIRST_PARAGRAPH_SIZE)
				break;
		}
		if(sb.length() > MAX_FIRST_PARAGRAPH_SIZE)
			container.firstParagraph = sb.substring(0, MAX_FIRST_PARAGRAPH_SIZE);
		else
			container.firstParagraph = sb.toString();
    }
}

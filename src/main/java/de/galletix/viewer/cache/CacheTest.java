/*
 * Command-line check that builds an image URL for one volume and page in two ways and asks the
 * server whether each is cached. getImageUrl fetches the page's HTML and pulls the image source
 * from it. getImageUrl2 fetches a link endpoint that returns the URL inside xml tags.
 * isImageInCache turns the URL's image action into a cache-check action and tests whether that URL
 * exists.
 */
package de.galletix.viewer.cache;

import de.galletix.utils.CommonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheTest {

    public static void main(String[] args) {
        CacheTest ct = new CacheTest();

        String url1 = ct.getImageUrl("MS137_AJ95_150_6", "141");
        String url2 = ct.getImageUrl2("MS137_AJ95_150_6", "141");
        System.out.println("looking for " + url1);
        System.out.println("looking for " + url2);
        System.out.println(ct.isImageInCache(url1));
        System.out.println(ct.isImageInCache(url2));
    }

    protected String getImageUrl(String volume, String name) {
        String nameShort = name;
        // Strips leading zeros but keeps at least one character: "0007" gives "7" and "000" gives
        // "0". An empty name fails at charAt(0).
        while (nameShort.charAt(0) == '0') {
            nameShort = nameShort.substring(1);
            if (nameShort.length() == 1) {
                break;
            }
        }

        // Drops everything after the first dot, so "0012.tif" becomes "12".
        String[] nameParts = nameShort.split("\\.");
        nameShort = nameParts[0];
        String urlString = "http://viewer.library.example/viewer/image/" + volume + "/" + nameShort + "/";
        // A null result is handled by getImageUrlFromHtml, which prints a message and returns
        // null.
        String urlContent = CommonUtils.getWebContent(urlString);
        return getImageUrlFromHtml(urlContent);
    }
    
    protected String getImageUrl2(String volume, String name) {
        String nameShort = name;
        while (nameShort.charAt(0) == '0') {
            nameShort = nameShort.substring(1);
            if (nameShort.length() == 1) {
                break;
            }
        }

        String[] nameParts = nameShort.split("\\.");
        nameShort = nameParts[0];
        String urlString = "http://viewer.library.example/viewer/imagelink/" + volume + "/" + nameShort + "/";
        System.out.println("get image url from: " + urlString);
        String urlContent = CommonUtils.getWebContent(urlString);
        // Unwraps the xml envelope and unescapes &amp; so the result can be used directly as a
        // URL.
        urlContent = urlContent.trim().replace("<xml>", "");
        urlContent = urlContent.replace("</xml>", "");
        urlContent = urlContent.replace("&amp;", "&");
        return urlContent;
    }

    private String getImageUrlFromHtml(String docString) {
        if (docString == null) {
            System.out.println("Html page is null. Cannot retrieve image url.");
            return null;
        }
        String urlString = "";
        // Takes the first img tag containing "dasBild" and the second quote-separated piece of its
        // src part: src="a.jpg"/> gives "a.jpg". If no tag is found it returns an empty string.
        Matcher matcher = Pattern.compile("<img.*?/>").matcher(docString);
        while (matcher.find()) {
            String match = matcher.group();
            if (match.contains("dasBild")) {
                // Splits on single spaces, so a src value containing a space is cut at that space.
                String[] matchParts = match.split(" ");
                for (String part : matchParts) {
                    if (part.startsWith("src=")) {
                        String[] subParts = part.split("\"");
                        // Math.min keeps the index valid when src has no quotes: src=a.jpg splits
                        // into one piece, and "src=a.jpg" itself is returned.
                        urlString = subParts[Math.min(1, subParts.length - 1)];
                        break;
                    }
                }
                break;
            }
        }
        urlString = urlString.replaceAll("&amp;", "&");
        System.out.println("Found image url: " + urlString);
        return urlString;
    }

    protected boolean isImageInCache(String imageUrl) {
        // Replaces every occurrence; a URL without "action=image" is checked unchanged.
        String url = imageUrl.replace("action=image", "action=cachecheck");
        return CommonUtils.getUrlExists(url);
    }
}

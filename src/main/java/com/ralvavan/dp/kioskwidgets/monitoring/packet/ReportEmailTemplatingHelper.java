package com.ralvavan.dp.kioskwidgets.monitoring.packet;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.kioskwidgets.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for HTML email reports: subclasses supply header and row markup, and render() splices them
 * into the raw template resource.
 */
public abstract class ReportEmailTemplatingHelper {

    public static final String MORE_LINK_LABEL = "more";
    public static final String LESS_LINK_LABEL = "less";

    /**
     * AttributeCreator class to create Map of attributes (<code>Map<String, String></code>).
     * <br>
     * Avoid again and again :<br>
     * <code>
     * Map<String, String> attributes = new HashMap<String, String>();
     * <br>
     * attributes.put("key1", "value1"); <br>
     * attributes.put("key2", "value2"); <br>
     * ...
     * </code>
     * <br><br>
     * Use instead :<br>
     * <code>
     * AttributeCreator attributes = new AttributeCreator(); <br>
     * attributes.add("key1", "value1").add("key2", "value2").add(...);
     * </code>
     */
    public static class AttributeCreator {

        private Map<String, String> attributes;

        public AttributeCreator() {
            this.attributes = new HashMap<String, String>();
        }

        public AttributeCreator add(String key, String value) {
            // Null or empty keys are dropped silently, so chained add calls never fail; a repeated
            // key keeps only the last value.
            if (key != null && !key.equals("")) {
                this.attributes.put(key, value);
            }
            return this;
        }

        public Map<String, String> getAttributes() {
            // Returns the live map, so later add calls still change what a caller already holds.
            return attributes;
        }

    }

    /**
     * The two label attributes carry the toggle texts, and the visible text starts as
     * MORE_LINK_LABEL; the leading space separates the link from preceding content.
     */
    protected static String getMoreLink(String elementId) {
        AttributeCreator ac = new AttributeCreator();
        ac.add("href", "#").add("class", "more-link").add("data-target", elementId).add("data-toggle-label-1", MORE_LINK_LABEL).add("data-toggle-label-2", LESS_LINK_LABEL);

        StringBuilder moreLink = new StringBuilder();
        moreLink.append(" ").append(open("a", false, ac.getAttributes()));
        moreLink.append(MORE_LINK_LABEL);
        moreLink.append(close("a"));
        return moreLink.toString();
    }


    /**
     * HTML Link (<code><a href="..."></a></code>)
     */
    public String getLink(String href, String label) {
        AttributeCreator ac = new AttributeCreator().add("href", href);
        // Only the href value is HTML-encoded; the label is inserted as raw markup.
        return open("a", false, ac.getAttributes()) + label + close("a");
    }

    // Public constants fields

    public static final String DEFAULT_TEMPLATE = "monitored_email_default_template.html";
    /**
     * Template is read from a raw resource, so the resource name and this constant must match.
     */
    public static final int DEFAULT_TEMPLATE_RAW_RESSOUCE = R.raw.monitored_email_default_template;
    public static final String DEFAULT_TEMPORARY_RENDERED_FILE_NAME = "email_report_temp";

    /**
     * The table headers placeholder in the template file (.html)
     */
    public static final String DEFAULT_TEMPLATE_HEADER_PLACE_HOLDER = "template_headers_place_holder";

    /**
     * The rows content placeholder in the template file (.html)
     */
    public static final String DEFAULT_TEMPLATE_ROWS_PLACE_HOLDER = "template_rows_place_holder";


    // Base methods specific to HTML rendering

    public static String open(String tagName) {
        return open(tagName, false);
    }

    /**
     * HTML Open Tag. (e.g <code>open("myTagName")</code> to have :
     * <code>
     * &lt;myTagName>
     * </code>
     *
     * @param tagName
     * @param orphan  : orphan tag close itself. Typically an <img>. Orphan tag won't generate a close tag.
     * @return the opening tag
     */
    public static String open(String tagName, boolean orphan) {
        return !orphan ? "<" + tagName + ">" : "<" + tagName + " />";
    }

    /**
     * Attribute values are HTML-encoded but keys are not; order follows HashMap iteration and is
     * not stable. Example: key "class" with value "a&b" gives class = "a&amp;b".
     */
    public static String open(String tagName, boolean orphan, Map<String, String> attributes) {

        StringBuilder tag = new StringBuilder();

        tag.append("<" + tagName);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {

            tag.append(" ").append(attribute.getKey()).append(" = \"").append(TextUtils.htmlEncode(attribute.getValue())).append("\"");
        }

        if (!orphan) {
            tag.append(">");
        } else {
            tag.append(" />");
        }

        return tag.toString();
    }

    public static String close(String tagName) {
        return "</" + tagName + ">";
    }

    //Public methods to render HTML

    public static String getDocBeginning() {
        return "<!DOCTYPE html><html><head><title></title></head><body>";
    }

    public static String getDocEnding() {
        return "</body></html>";
    }

    /**
     * Zero or negative times yields an empty string.
     */
    public static String multiAppend(String pattern, int times) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < times; ++i) {
            result.append(pattern);
        }
        return result.toString();
    }

    public static String getSimpleDoc(StringBuilder builder) {
        return getDocBeginning() + builder.toString() + getDocEnding();
    }

    /*
        Render the doc content with using a default template
     */
    public File render(Context context) {

        // Streams are held outside try so finally can close them on any failure.
        FileOutputStream fos = null;
        BufferedReader br = null;
        File defaultTemplateTempFile = null;

        try {

            File temporaryStorageDir = context.getCacheDir();

            // A new uniquely named file in the cache dir per call; callers own cleanup, and
            // DEFAULT_TEMPORARY_RENDERED_FILE_NAME is not used here.
            defaultTemplateTempFile = File.createTempFile("email_packets_report_temp", ".html", temporaryStorageDir);

            /*
            当前模版文件是raw resource 文件，而且我们需要实时去替换掉模版中的placeholder 所以
            首先，只能要把raw文件的内容复制到Cache文件，
            其次，real time的去替换并把新的内容写入到cache文件
            */
            br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(DEFAULT_TEMPLATE_RAW_RESSOUCE)));
            fos = new FileOutputStream(defaultTemplateTempFile);

            // Both fragments are built once before reading, so a subclass failure aborts before
            // the file receives content.
            String headers = this.renderHeaders();
            String rows = this.renderRows();

            Boolean addedheader = false;
            Boolean addedRows = false;

            String line = null;
            while ((line = br.readLine()) != null) {

                // Only the first line holding each placeholder is replaced; later occurrences stay
                // verbatim in the output.
                if (!addedheader && line.contains(DEFAULT_TEMPLATE_HEADER_PLACE_HOLDER)) {
                    line = line.replace(DEFAULT_TEMPLATE_HEADER_PLACE_HOLDER, headers);
                    addedheader = true;
                }

                if (!addedRows && line.contains(DEFAULT_TEMPLATE_ROWS_PLACE_HOLDER)) {
                    line = line.replace(DEFAULT_TEMPLATE_ROWS_PLACE_HOLDER, rows);
                    addedRows = true;
                }

                // readLine strips line terminators and none are written back, so the output is one
                // line; bytes use the platform default charset.
                fos.write(line.getBytes());
            }

            fos.flush();
            fos.close();
            br.close();

            // World-readable so another app, such as a mail client, can open the cached file.
            defaultTemplateTempFile.setReadable(true, false);

            return defaultTemplateTempFile;

        } catch (Exception e) {

            // Any failure, including from renderHeaders or renderRows, is swallowed and reported
            // as a null return.
            e.printStackTrace();

            return null;
        } finally {
            // Closing twice after the normal path is harmless for these streams.
            try {
                if (fos != null)
                    fos.close();
                if (br != null)
                    br.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

    }

    public abstract String renderHeaders();

    public abstract String renderRows();

}

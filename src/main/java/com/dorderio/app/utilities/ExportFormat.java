/*
 * Lists the document export operations. Each constant carries its server endpoint, whether all
 * pages are exported, whether the result is pushed, a file name prefix and a string resource for
 * its label. The constructor derives each file extension from the constant's name. buildUrl and
 * buildFileName combine these values into a request URL and an output file name.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import app.display.ResourceHelper;
import text.search.StringUtils;

public enum ExportFormat {

    PDF("splitpdfs", false, true, "", R.string.split_pdf),

    JPG("pdftoimage", false, true, "", R.string.export_as_s),

    PNG("pdftoimage", false, true, "", R.string.export_as_s),

    DOC("pdftoword", true, true, "", R.string.export_as_s),

    SMALL_PDF("makepdfsmaller", true, false, "mini-", R.string.shrink_pdf_file_size);

    private final String endpoint;
    private final boolean isExportedWithAllPages;
    private final boolean pushResult;
    private final String namePrefix;
    private final int operationTextId;
    private final String extension;

    ExportFormat(String endpoint, boolean isExportedWithAllPages, boolean pushResult, String namePrefix,
            int operationTextId) {
        this.endpoint = endpoint;
        this.isExportedWithAllPages = isExportedWithAllPages;
        this.pushResult = pushResult;
        this.namePrefix = namePrefix;
        this.operationTextId = operationTextId;
        // Part of the name after its last underscore
        String name = HelpersKt.toLowerCaseName(this);
        // For a name like small_pdf this gives pdf; a name without an underscore stays whole,
        // because lastIndexOf returns -1 and substring then starts at 0.
        extension = name.substring(name.lastIndexOf('_') + 1);
    }

    public final String getEndpoint() {
        return endpoint;
    }

    public final String getEndpointPath() {
        // JPG and PNG share the pdftoimage endpoint but need separate paths, so only those two
        // differ from endpoint.
        switch (this) {
            case JPG:
                return "pdftojpg";
            case PNG:
                return "pdftopng";
            default:
                return endpoint;
        }
    }

    public final String getExtension() {
        return extension;
    }

    public final String getOperationText() {
        // The upper-cased extension fills the format argument, as in the shared export_as_s label.
        return ResourceHelper.getStringWithArgs(operationTextId, HelpersKt.toUpperCaseUs(extension));
    }

    public final boolean getPushResult() {
        return pushResult;
    }

    public final String buildUrl(String url) {
        return url + getEndpointPath();
    }

    public final boolean isExportedWithAllPages() {
        return isExportedWithAllPages;
    }

    /**
     * Example: for SMALL_PDF, report becomes mini-report.pdf, while report.PDF gets only the
     * prefix because the suffix test is passed true; zip then appends .zip.
     */
    public final String buildFileName(String name, boolean zip) {
        StringBuilder builder = new StringBuilder();
        builder.append(
            StringUtils.endsWith(name, "." + extension, true)
                ? namePrefix + name
                : namePrefix + name + "." + extension
        );

        if (zip)
            builder.append(".zip");
        return builder.toString();
    }

}

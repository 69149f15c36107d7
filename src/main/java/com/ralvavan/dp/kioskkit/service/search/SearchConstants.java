package com.ralvavan.dp.kioskkit.service.search;

/**
 * Constants shared by the local and remote searches.
 */
public final class SearchConstants {

    /**
     * Metadata keys whose (string) values a local search looks into, besides the name and
     * description.
     */
    public static final String[] METADATA_WANTED = {"author", "keywords", "tags"};

    private SearchConstants() {
    }
}

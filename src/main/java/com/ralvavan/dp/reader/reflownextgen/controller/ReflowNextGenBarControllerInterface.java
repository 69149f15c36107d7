package com.ralvavan.dp.reader.reflownextgen.controller;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

import java.util.List;

/**
 * Lookup of linked reflow articles and entry into reflow at one of them.
 */
public interface ReflowNextGenBarControllerInterface {

    /**
     * Get all articles linked to the given page position locations
     *
     * @param pagePositionLocations List of page position locations
     * @param dtoListener article listener
     */
    void getArticles(List<PagePositionLocation> pagePositionLocations, ReflowNextGenBarControllerListener dtoListener);

    /**
     * Takes the article number as set on the article DTO.
     */
    void launchReflowAtArticle(String articleNumber);
}

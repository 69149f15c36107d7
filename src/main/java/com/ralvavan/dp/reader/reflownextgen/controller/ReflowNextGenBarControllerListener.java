package com.ralvavan.dp.reader.reflownextgen.controller;

import com.ralvavan.dp.reader.reflownextgen.dto.ReflowNextgenArticleDTO;

import java.util.List;

/**
 * Receives the result of an article lookup; the list can be empty but is never null in the
 * controller shown.
 */
public interface ReflowNextGenBarControllerListener {
    /**
     * Callback raised when articles have been loaded for the requested locations
     *
     * @param articles list of article
     */
    void articlesLoaded(List<ReflowNextgenArticleDTO> articles);
}

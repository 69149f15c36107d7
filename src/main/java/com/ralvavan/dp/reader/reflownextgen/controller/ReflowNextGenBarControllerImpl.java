/*
 * Turns page positions into a deduplicated list of reflow article entries for a listener, and
 * opens reflow at a chosen article. The constructor builds a map from reader locations to linked
 * locations for the reflow reader type. getArticles only reads that map, wrapping each linked
 * location as an article DTO, and launchReflowAtArticle forwards to the shared reflow service.
 */
package com.ralvavan.dp.reader.reflownextgen.controller;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.reflownextgen.ReflowNextGenServiceImpl;
import com.ralvavan.dp.reader.reflownextgen.dto.ReflowNextgenArticleDTO;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.dp.reader.util.ReaderNextgenUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReflowNextGenBarControllerImpl implements ReflowNextGenBarControllerInterface {

    private TableOfContentsService _tableOfContentsService;

    private List<Reader> _readers;
    private Reader _startReader;
    private Map<ReaderLocation, List<ReaderLocation>> _links;

    public ReflowNextGenBarControllerImpl(AVEReaderContext avereaderContext, List<Reader> readers) {

        _tableOfContentsService = (TableOfContentsService) avereaderContext.getReaderService(AVEReaderContext.SERVICE_TABLE_OF_CONTENTS);
        _readers = readers;
        // The start reader is computed first because the link lookup needs it; the map is built
        // once, so later changes to the readers do not reach getArticles.
        _startReader = ReaderNextgenUtil.getStartReader(_readers);
        _links = ReaderNextgenUtil.getLinks(_readers, _startReader, Constants.ReaderType.ReaderTypeReflowNextgen);
    }

    @Override
    public void getArticles(List<PagePositionLocation> pagePositionLocations, final ReflowNextGenBarControllerListener ReflowNextGenBarControllerListener) {

        // Every path calls the listener once, synchronously; null or empty input or a missing map
        // gives an empty list.
        if (pagePositionLocations != null && !pagePositionLocations.isEmpty() &&
                _links != null) {

            // A set merges locations linked from several positions, so two positions linking to
            // the same article give one entry; its iteration order, and so the DTO order, is not
            // defined.
            Set<ReaderLocation> targetLinks = new HashSet<>();

            for (PagePositionLocation location : pagePositionLocations) {

                if (null != location) {
                    List<ReaderLocation> articleLocationLinks = _links.get(location);

                    if (articleLocationLinks != null) {
                        targetLinks.addAll(_links.get(location));
                    }
                }
            }

            List<ReflowNextgenArticleDTO> dtos = new ArrayList();
            for (ReaderLocation targetLink: targetLinks) {
                ReflowNextgenArticleDTO dto = new ReflowNextgenArticleDTO();
                dto.setArticleNumber(targetLink.getLocation());
                // The display name uses the location's string form, not the article number.
                dto.setName("Article " + targetLink);
                dtos.add(dto);
            }
            ReflowNextGenBarControllerListener.articlesLoaded(dtos);
        } else {
            ReflowNextGenBarControllerListener.articlesLoaded(new ArrayList<ReflowNextgenArticleDTO>(0));
        }
    }

    @Override
    public void launchReflowAtArticle(String articleNumber) {
        ReflowNextGenServiceImpl.getInstance().goToReflowArticle(articleNumber);
    }
}

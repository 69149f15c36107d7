/*
 * Holds a list of article ids and serializes it with Gson, so the field names become the JSON
 * keys: one article "a1" gives {"contents":[{"articleId":"a1"}]}. With Gson's default settings a
 * null contents list or id is left out of the output.
 */
package com.ralvavan.dp.reader.reflownextgen.dto;

import com.google.gson.Gson;

import java.util.List;

public class JsonBookmarkInfo {

    private List<JsonArticleInfo> contents;

    public List<JsonArticleInfo> getContents() {
        return contents;
    }

    public void setContents(List<JsonArticleInfo> contents) {
        this.contents = contents;
    }

    public static String toJson(JsonBookmarkInfo jsonBookmarkInfo) {

        Gson gson = new Gson();
        return gson.toJson(jsonBookmarkInfo);
    }

    public static class JsonArticleInfo {
        private String articleId;

        public JsonArticleInfo(String articleId) {
            this.articleId = articleId;
        }

        public String getArticleId() {
            return articleId;
        }

        public void setArticleId(String articleId) {
            this.articleId = articleId;
        }
    }
}

package com.ralvavan.dp.kioskwidgets.manager.category.listener;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;

import java.util.List;

/**
 * Receives the results of CategoryManagerInterface requests made with a
 * CategoryManagerRequestListener. Each request answers through exactly one of these methods,
 * chosen by whether it asked for a list, a single category or the children of a parent. The list
 * arguments are marked NonNull, so a failed request still delivers a list, possibly empty,
 * together with a non-null error. Callers should check the error before treating an empty list as
 * a real "no results" answer. The parentCategoryID is passed back so one listener can tell apart
 * answers for several parents it requested at once.
 */
public interface CategoryManagerRequestListener {
    /**
     * Called when requestCategoriesWithCallback was done.
     * @param categories The list of category requested.
     * @param error a possible error
     */
    void onRequestCategoriesGot(@NonNull  List<Category> categories, @Nullable ConnectionError error);

    /**
     * Called when requestCategoryWithID was done.
     * @param category The category requested or null if not found.
     * @param error a possible error
     */
    void onRequestCategoryGot(@Nullable Category category, @Nullable ConnectionError error);

    /**
     * Called when requestSubcategoriesForCategoryWithID was done.
     * @param parentCategoryID the ID of the parent category
     * @param categories The list of sub category requested.
     * @param error a possible error
     */
    void onRequestSubCategoriesForCategoryGot(@NonNull String parentCategoryID, @NonNull List<Category> categories, @Nullable ConnectionError error);
}

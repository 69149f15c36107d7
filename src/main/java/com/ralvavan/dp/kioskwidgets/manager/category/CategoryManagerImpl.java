/*
 * Adapts a CategoryServiceInterface to the manager interface. Each listener-based retrieve method
 * builds a service listener, calls the service's get method with it, and may then call the
 * matching request method with that same listener, so both answers pass through one handler. The
 * handler notifies the caller when it has a non-empty result or when no further request is due. It
 * issues the request when the service reports that the query has not been made yet, or when
 * forceRequest is set. The callback-based methods forward straight to the service, and
 * setCategoryService must run before any retrieve method because all of them use _categoryService.
 */
package com.ralvavan.dp.kioskwidgets.manager.category;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskkit.service.category.listener.CategoryServiceListener;
import com.ralvavan.dp.kioskwidgets.manager.category.interfaces.CategoryManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.category.listener.CategoryManagerRequestListener;

import java.util.List;
import java.util.Map;

/**
 *
 * Category Manager Implementation
 *
 */
public class CategoryManagerImpl implements CategoryManagerInterface {

	protected static final String LOG_TAG = "CategoryPresenter";

	/**
	 * Context
	 */
	protected Context _context = null;

	/**
	 * Category Service Interface
	 */
	protected CategoryServiceInterface _categoryService = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CategoryManagerImpl(Context context) {
		_context = context;
	}

	@Override
	public void initialize(Context context) {
		// Only replaces the context given to the constructor; the service already set is kept.
		_context = context;
	}

	@Override
	public void setCategoryService(CategoryServiceInterface categoryService) {

		// Only the first service is kept; a later call prints a stack trace but throws nothing, so
		// the original service stays in use.
		if (_categoryService == null) {
			_categoryService = categoryService;
		} else {
			new RuntimeException("KioskKit Category Service " + _categoryService.getClass() + " has already been set. Set this service only once when application is starting.")
					.printStackTrace();
		}
	}

	@Override
	public void retrieveCategoryWithId(@NonNull final String categoryId, final CategoryManagerRequestListener categoryManagerRequestListener) {
		// The short overload does not force a request.
		this.retrieveCategoryWithId(categoryId, categoryManagerRequestListener, false);
	}

	@Override
	public void retrieveCategoryWithId(@NonNull final String categoryId, final CategoryManagerRequestListener categoryManagerRequestListener, final boolean forceRequest) {
		CategoryServiceListener categoryServiceListener = new CategoryServiceListener() {

			private Category _category;
			private boolean _categoryByIdAlreadyNotified = false;

			@Override
			public void onRequestCategoryByIdGot(Category category, ConnectionError error) {
				// A real error is reported only if nothing has been delivered yet; _category then
				// holds whatever an earlier call stored, possibly null.
				if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
					if (!_categoryByIdAlreadyNotified && categoryManagerRequestListener != null) {
						categoryManagerRequestListener.onRequestCategoryGot(_category, error);
					}
				} else {
					_category = category;
					boolean alreadyRequested = true;
					// Only a null error asks the service whether the id was already requested; a
					// non-null NoError error leaves alreadyRequested true, which ends the chain
					// with no further request.
					if (error == null) {
						alreadyRequested = _categoryService.hasCategoryAlreadyBeenRequested(categoryId) && !forceRequest;
					}

					// Example: nothing found (null) and never requested means no notification yet
					// and a request is sent, and its answer is then delivered. If a category is
					// found and forceRequest is true, it is delivered, a request still goes out,
					// and the listener is called a second time with the answer.
					if (_category != null || alreadyRequested) {
						_categoryByIdAlreadyNotified = true;
						if (categoryManagerRequestListener != null) {
							categoryManagerRequestListener.onRequestCategoryGot(_category, error);
						}
					}

					if (!alreadyRequested) {
						// Passing this keeps _category and the notified flag across the second
						// answer.
						_categoryService.requestCategoryWithId(categoryId, this);
					}
				}
			}

			@Override
			public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
				// NOT IMPLEMENTED IN CATEGORY MANAGER
			}

			@Override
			public void onRequestSubcategoriesGot(List<Category> categories, ConnectionError error) {
				// NOT IMPLEMENTED IN CATEGORY MANAGER
			}

		};

		this._categoryService.getCategoryWithId(categoryId, categoryServiceListener);
	}

	@Override
	public void retrieveAllRootCategories(final int offset, final int limit, final CategoryManagerRequestListener categoryManagerRequestListener) {

		// Unlike the other short overloads, this one forces a request.
		this.retrieveAllRootCategories(offset, limit, categoryManagerRequestListener, true);

	}

	@Override
	public void retrieveAllRootCategories(final int offset, final int limit, final CategoryManagerRequestListener categoryManagerRequestListener, final boolean forceRequest) {

		CategoryServiceListener categoryServiceListener = new CategoryServiceListener() {

			private List<Category> _categories;
			private boolean _allRootcategoriesAlreadyNotified = false;

			@Override
			public void onRequestCategoryByIdGot(Category category, ConnectionError error) {
				// NOT IMPLEMENTED IN CATEGORY MANAGER
			}

			@Override
			public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
				if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
					if (!_allRootcategoriesAlreadyNotified && categoryManagerRequestListener != null) {
						categoryManagerRequestListener.onRequestCategoriesGot(_categories, error);
					}
				} else {
					_categories = categories;
					boolean alreadyRequested = true;
					if (error == null) {
						// The "already requested" check is keyed on offset and limit.
						alreadyRequested = _categoryService.hasAllRootCategoriesAlreadyBeenRequested(offset, limit) && !forceRequest;
					}

					// An empty list counts like null: it is delivered only when no further request
					// will follow.
					if ((_categories != null && !_categories.isEmpty()) || alreadyRequested) {
						_allRootcategoriesAlreadyNotified = true;
						if (categoryManagerRequestListener != null) {
							categoryManagerRequestListener.onRequestCategoriesGot(_categories, error);
						}
					}

					if (!alreadyRequested) {
						_categoryService.requestAllRootCategories(offset, limit, this);
					}
				}
			}

			@Override
			public void onRequestSubcategoriesGot(List<Category> categories, ConnectionError error) {
				// NOT IMPLEMENTED IN CATEGORY MANAGER
			}

		};

		this._categoryService.getAllRootCategories(offset, limit, categoryServiceListener);
	}

	@Override
	public void retrieveSubcategoriesForCategory(@NonNull final String categoryId, final int offset, final int limit,
			final CategoryManagerRequestListener categoryManagerRequestListener) {

		this.retrieveSubcategoriesForCategory(categoryId, offset, limit, categoryManagerRequestListener, false);

	}

	@Override
	public void retrieveSubcategoriesForCategory(@NonNull final String categoryId, final int offset, final int limit,
			final CategoryManagerRequestListener categoryManagerRequestListener, final boolean forceRequest) {

		CategoryServiceListener categoryServiceListener = new CategoryServiceListener() {

			private List<Category> _categories;
			private boolean _subcategoriesForCategoryAlreadyNotified = false;

			@Override
			public void onRequestCategoryByIdGot(Category category, ConnectionError error) {
				// NOT IMPLEMENTED IN CATEGORY MANAGER
			}

			@Override
			public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
				// NOT IMPLEMENTED IN CATEGORY MANAGER
			}

			@Override
			public void onRequestSubcategoriesGot(List<Category> categories, ConnectionError error) {
				if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
					if (!_subcategoriesForCategoryAlreadyNotified && categoryManagerRequestListener != null) {
						// Subcategory results are reported together with the parent categoryId.
						categoryManagerRequestListener.onRequestSubCategoriesForCategoryGot(categoryId, _categories, error);
					}
				} else {
					_categories = categories;
					boolean alreadyRequested = true;
					if (error == null) {
						// The "already requested" check uses categoryId and limit only, while the
						// request itself also passes offset.
						alreadyRequested = _categoryService.hasSubcategoriesForCategoryAlreadyBeenRequested(categoryId, limit) && !forceRequest;
					}

					if ((_categories != null && !_categories.isEmpty()) || alreadyRequested) {
						_subcategoriesForCategoryAlreadyNotified = true;
						if (categoryManagerRequestListener != null) {
							categoryManagerRequestListener.onRequestSubCategoriesForCategoryGot(categoryId, _categories, error);
						}
					}

					if (!alreadyRequested) {
						_categoryService.requestSubcategoriesForCategory(categoryId, offset, limit, this);
					}
				}
			}

		};

		this._categoryService.getSubcategoriesForCategory(categoryId, offset, limit, categoryServiceListener);
	}

	@Override
	public void retrieveCategoriesWithTerm(@NonNull final String searchTerms, @Nullable final Map<String, Object> categoryFields,
			final CategoryManagerRequestListener categoryManagerRequestListener) {

		this.retrieveCategoriesWithTerm(searchTerms, categoryFields, categoryManagerRequestListener, false);

	}

	@Override
	public void retrieveCategoriesWithTerm(@NonNull final String searchTerms, @Nullable final Map<String, Object> categoryFields,
			final CategoryManagerRequestListener categoryManagerRequestListener, final boolean forceRequest) {

		CategoryServiceListener categoryServiceListener = new CategoryServiceListener() {

			private List<Category> _categories;
			private boolean _categoriesWithTermAlreadyNotified = false;

			@Override
			public void onRequestCategoryByIdGot(Category category, ConnectionError error) {
				// NOT_IMPLEMENTED IN CATEGORY MANAGER
			}

			@Override
			public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
				if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
					if (!_categoriesWithTermAlreadyNotified && categoryManagerRequestListener != null) {
						// Search results are reported through onRequestCategoriesGot, the same
						// callback the root-category path uses.
						categoryManagerRequestListener.onRequestCategoriesGot(_categories, error);
					}
				} else {
					_categories = categories;
					boolean alreadyRequested = true;
					if (error == null) {
						// The "already requested" check is keyed on both the search terms and the
						// field map.
						alreadyRequested = _categoryService.hasCategoriesWithSearchTermAlreadyBeenRequested(searchTerms, categoryFields) && !forceRequest;
					}

					if ((_categories != null && !_categories.isEmpty()) || alreadyRequested) {
						_categoriesWithTermAlreadyNotified = true;
						if (categoryManagerRequestListener != null) {
							categoryManagerRequestListener.onRequestCategoriesGot(_categories, error);
						}
					}

					if (!alreadyRequested) {
						_categoryService.requestCategoriesWithSearchTerm(searchTerms, categoryFields, this);
					}
				}
			}

			@Override
			public void onRequestSubcategoriesGot(List<Category> categories, ConnectionError error) {
				// NOT_IMPLEMENTED_IN_CATEGORY_MANAGER
			}

		};

		this._categoryService.getCategoriesWithSearchTerm(searchTerms, categoryFields, categoryServiceListener);

	}

	@Override
	public void retrieveCategoriesByIDs(@NonNull List<String> categoryIds, int inputFlags, @NonNull CallbackByIDs<Category> callback) {
		// The callback-based methods have no forceRequest logic; the service decides from
		// inputFlags.
		this._categoryService.retrieveCategoriesByIDs(categoryIds, inputFlags, callback);
	}

	@Override
	public void retrieveAllRootCategories(int inputFlags, @NonNull CallbackLimited<Category> callback) {
		// Note that limit comes before offset here, the reverse of the listener-based overloads;
		// -1 is passed for both and the service decides what it means.
		this.retrieveAllRootCategories(inputFlags, -1, -1, callback);
	}

	@Override
	public void retrieveAllRootCategories(int inputFlags, int limit, int offset, @NonNull CallbackLimited<Category> callback) {
		this._categoryService.retrieveAllRootCategories(inputFlags, limit, offset, callback);
	}

	@Override
	public void retrieveSubcategoriesInCategory(@NonNull String categoryID, int inputFlags, @NonNull CallbackLimited<Category> callback) {
		// -1 is passed for both limit and offset, in the same limit-then-offset order.
		this.retrieveSubcategoriesInCategory(categoryID, inputFlags, -1, -1, callback);
	}

	@Override
	public void retrieveSubcategoriesInCategory(@NonNull String categoryID, int inputFlags, int limit, int offset, @NonNull CallbackLimited<Category> callback) {
		this._categoryService.retrieveSubcategoriesInCategory(categoryID, inputFlags, limit, offset, callback);
	}

	@Override
	public void retrieveCategoriesBySearchTerm(@NonNull String searchTerms, int inputFlags, @NonNull CallbackSearch<Category> callback) {
		this._categoryService.retrieveCategoriesBySearchTerm(searchTerms, inputFlags, callback);
	}

	@Override
	public void invalidateRequestCache() {
		this._categoryService.invalidateRequestCache();
	}

	@Override
	public void invalidateQueriesCache() {
		this._categoryService.invalidateQueriesCache();
	}

	@Override
	public void invalidateCaches() {
		// Clears the request cache first, then the queries cache, both in the service.
		this.invalidateRequestCache();
		this.invalidateQueriesCache();
	}

}

/*
 * An ORMLite-based SQLite open helper for the "kioskkit.db" database. Creating the database makes
 * one table per model class, and any version change drops every table and creates them again, so
 * stored data does not survive an upgrade. Each model's DAO is built on the first call to its
 * getter and cached in a field, so later calls return the same instance. Building the source DAO
 * also installs a trigger through raw SQL.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.UserSource;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

class KioskKitDataController extends OrmLiteSqliteOpenHelper {

    private static final String KioskKitDataBaseName   = "kioskkit.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes and recreates all tables.
     */
    private static final int KioskKitDatabaseVersion = 53;

    public static final boolean CHECK_UI_THREAD = false;

    /**
     * Cache for getUserSourceDAO; like the other DAO fields it stays null until its getter first
     * runs.
     */
    private SuperDao<UserSource, String> userDataSourceDAO;
    private SuperDao<Issue, String> issueDao;
    private SuperDao<Title, String> titleDao;
    private SuperDao<Product, String> productDao;
    private SuperDao<Source, String> sourceDao;
    private SuperDao<FeaturedItem, String> featuredItemDao;
    private SuperDao<Category, String> categoryDao;
    private SuperDao<CategoryTitle, String> categoryTitleDao;
    private SuperDao<CategoryIssue, String> categoryIssueDao;
    private SuperDao<TitleProduct, String> titleProductDao;
    private SuperDao<RemoteUserData, String> remoteUserDataDao;
    private SuperDao<Sku, String> skuDao;

    public KioskKitDataController(Context context) {
        // Passes a null cursor factory so the platform default is used.
        super(context, KioskKitDataBaseName, null, KioskKitDatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // All twelve tables share one try, so if one createTable throws, the tables after it in
        // the list are not created and the error is only printed.
        try {
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Source.class);
            TableUtils.createTable(connectionSource, Issue.class);
            TableUtils.createTable(connectionSource, Title.class);
            TableUtils.createTable(connectionSource, UserSource.class);
            TableUtils.createTable(connectionSource, FeaturedItem.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, CategoryTitle.class);
            TableUtils.createTable(connectionSource, CategoryIssue.class);
            TableUtils.createTable(connectionSource, TitleProduct.class);
            TableUtils.createTable(connectionSource, RemoteUserData.class);
            TableUtils.createTable(connectionSource, Sku.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The true argument makes dropTable ignore errors, so a table that does not exist yet does
        // not stop the rest of the drops.
        try {
            TableUtils.dropTable(connectionSource, RemoteUserData.class, true);
            TableUtils.dropTable(connectionSource, TitleProduct.class, true);
            TableUtils.dropTable(connectionSource, CategoryIssue.class, true);
            TableUtils.dropTable(connectionSource, CategoryTitle.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, FeaturedItem.class, true);
            TableUtils.dropTable(connectionSource, Source.class, true);
            TableUtils.dropTable(connectionSource, Product.class, true);
            TableUtils.dropTable(connectionSource, Issue.class, true);
            TableUtils.dropTable(connectionSource, UserSource.class, true);
            TableUtils.dropTable(connectionSource, Title.class, true);
            TableUtils.dropTable(connectionSource, Sku.class, true);
            // The one-argument onCreate inherited from OrmLiteSqliteOpenHelper, which leads back
            // to the two-argument onCreate above with the helper's connection source.
            onCreate(sqLiteDatabase);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public SuperDao<UserSource, String> getUserSourceDAO() {
        // Built lazily on first use and reused afterwards, the same pattern every getter in this
        // class follows.
        if(userDataSourceDAO == null) {
            userDataSourceDAO = new SuperDao<>(getConnectionSource(), UserSource.class);
        }    
        return userDataSourceDAO;
    }

    public SuperDao<Issue, String> getIssueDao() {
        if(issueDao == null) {
            issueDao = new SuperDao<>(getConnectionSource(), Issue.class);
        }
        return issueDao;
    }

    public SuperDao<Title, String> getTitleDao() {
        if(titleDao == null) {
            titleDao = new SuperDao<>(getConnectionSource(), Title.class);
        }
        return titleDao;
    }

    public SuperDao<Product, String> getProductDao() {
        if(productDao == null) {
            productDao = new SuperDao<>(getConnectionSource(), Product.class);
        }
        return productDao;
    }

    public SuperDao<Sku, String> getSkuDao() {
        if (skuDao == null) {
            skuDao = new SuperDao<>(getConnectionSource(), Sku.class);
        }
        return skuDao;
    }

    public SuperDao<Source, String> getSourceDao() {
        if (sourceDao == null) {
            sourceDao = new SuperDao<>(getConnectionSource(), Source.class);
            // need to keep old values before replacing in db a source
            Trigger keepSourceOldValuesTrigger = new KeepSourceOldValuesTrigger();
            // The drop runs before the create, so each newly built source DAO reinstalls the
            // trigger from its current definition.
            sourceDao.execRaw(keepSourceOldValuesTrigger.getTriggerDrop());
            sourceDao.execRaw(keepSourceOldValuesTrigger.getTriggerCreate());
        }
        return sourceDao;
    }

    public SuperDao<FeaturedItem, String> getFeaturedItemDao() {
        if (featuredItemDao == null) {
            featuredItemDao = new SuperDao<>(getConnectionSource(), FeaturedItem.class);
        }
        return featuredItemDao;
    }

    public SuperDao<Category, String> getCategoryDao() {
        if (categoryDao == null) {
            categoryDao = new SuperDao<>(getConnectionSource(), Category.class);
        }
        return categoryDao;
    }

    public SuperDao<CategoryTitle, String> getCategoryTitleDao() {
        if (categoryTitleDao == null) {
            categoryTitleDao = new SuperDao<>(getConnectionSource(), CategoryTitle.class);
        }
        return categoryTitleDao;
    }

    public SuperDao<CategoryIssue, String> getCategoryIssueDao() {
        if (categoryIssueDao == null) {
            categoryIssueDao = new SuperDao<>(getConnectionSource(), CategoryIssue.class);
        }
        return categoryIssueDao;
    }

    public SuperDao<TitleProduct, String> getTitleProductDao() {
        if (titleProductDao == null) {
            titleProductDao = new SuperDao<>(getConnectionSource(), TitleProduct.class);
        }
        return titleProductDao;
    }

    public SuperDao<RemoteUserData, String> getRemoteUserDataDao() {
        if(remoteUserDataDao == null) {
            remoteUserDataDao = new SuperDao<>(getConnectionSource(), RemoteUserData.class);
        }
        return remoteUserDataDao;
    }
}

/*
 * Application object that starts before any activity. It exposes itself through a static getter,
 * sets up the Sprinkles database and the shared image loader, and holds static login state and a
 * resource list. getInstance returns null until onCreate has run.
 */
package com.mellador.teaching;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.emilsjolander.sprinkles.Migration;
import com.emilsjolander.sprinkles.Sprinkles;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mellador.teaching.dao.entity.HistoryModel;
import com.mellador.teaching.dao.entity.ResDataModel;
import com.mellador.teaching.entity.UserInfo;
import com.mellador.teaching.util.ImageCacheUtility;

import java.util.ArrayList;
import java.util.List;

public class WonderApplication extends Application
{
    private static WonderApplication sInstance;

    public UserInfo userInfo;

    /**
     * Static, so it is shared across the process and reset only when the process restarts.
     */
    public static boolean isLogin = false;

    public static WonderApplication getInstance()
    {
        return sInstance;
    }

    public static List<ResDataModel> resDataList;

    @Override
    public void onCreate()
    {
        super.onCreate();

        sInstance = this;
        initResDataList();

        initImageLoader();
    }

    private void initResDataList()
    {
        resDataList = new ArrayList<ResDataModel>();

        Sprinkles sprinkles = Sprinkles.init(getApplicationContext(),
                "teaching.db", 6);
        sprinkles.addMigration(new Migration()
        {

            @Override
            protected void doMigration(SQLiteDatabase db)
            {
                db.execSQL(HistoryModel.TBHistorySearch_DELETE);
                db.execSQL(HistoryModel.TBHistorySearch_CREATE);
            }
        });
    }

    private void initImageLoader()
    {
        DisplayImageOptions options = ImageCacheUtility
                .initImageCacheOptions(R.drawable.default_small);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(options)
                .discCacheSize(50 * 1024 * 1024).discCacheFileCount(100)
                .writeDebugLogs().build();
        // ImageLoader must be initialised before any display call; doing it here puts it ahead of
        // every activity.
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        resDataList.clear();
    }

}

package cn.brivovia.gamemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the unpacked pkgs.db.tmp as it is, so its package names can be merged into pkgs.db.
 */
class TempPkgsDbHelper
  extends SQLiteOpenHelper
{
  final BrivoViaClientApplication app;

  TempPkgsDbHelper(BrivoViaClientApplication app, Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
  {
    super(context, name, factory, version);
    this.app = app;
  }

  /**
   * Both hooks are empty: the unpacked file is used with its own schema, and a version change
   * alters nothing.
   */
  @Override
  public void onCreate(SQLiteDatabase db)
  {
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}

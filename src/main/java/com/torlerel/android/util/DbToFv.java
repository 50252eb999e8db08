package com.torlerel.android.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import java.io.StringReader;

/**
 * Translates a SQL query to FeatureValue trees.
 * The queried columns are written into a FeatureValue tree with the column name as elements.
 * Cell values are written as content of the corresponding entry where tag names with 'Doc' prefix yield another FV tree.
 * Has special handling for columns ID and ParentID as an attempt of tree folding and broadcasting query results in the structure.
 */
public class DbToFv
{
    private static final String TAG = "DbToFv";


    /**
     * Each result row becomes one record under a list named rootName. The cursor is closed even
     * when an exception is thrown.
     */
    public static FvDataList query(SQLiteDatabase db, String sql, String[] args, String rootName)
    {
        Cursor cur = db.rawQuery(sql, args);

      try{
        FvDataList result = new FvDataList(rootName);

        FvDataList currentParent = result;
        FvDataList currentRecord = null;
        int recordAutoCount = 0;

        // loop over rows, columns
        cur.moveToFirst();
        // An empty result leaves the cursor after the last row, so only the empty root is
        // returned.
        while (!cur.isAfterLast()) {
          for (int i=0; i<cur.getColumnCount(); i++) {
            String colName = cur.getColumnName(i);
            String colData = cur.getString(i);

            // A new row starts at the root without a record
            if (i == 0) {
              currentParent = result;
              currentRecord = null;
            }
            // A NULL cell adds nothing, but the row reset above has already run for column 0.
            if (colData == null) {
              continue;
            }

            // ParentID must come before ID and the data columns, and the parent record must come
            // from an earlier row. If the parent is not found, the row stays at the root.
            if ("ParentID".equals(colName)) {
              FvDataList parent = walkTree(result, colData);
              if (parent == null) {
                currentParent = result;
                continue;
              }
              currentRecord = null;
              // Children go into one "SubItems" list inside the parent record, created on first
              // use.
              currentParent = parent.getItem("SubItems", FvDataList.class);
              if (currentParent == null) {
                currentParent = new FvDataList("SubItems");
                parent.insertItem(currentParent);
              }
            } else if ("ID".equals(colName)) {
              // Rows with the same ID under the same parent merge into one record. With the check
              // below, the first value of each column wins.
              currentRecord = currentParent.getItem(colData, FvDataList.class); // ID is not explicitly added as item
              if (currentRecord == null) {
                currentRecord = new FvDataList(colData);
                currentParent.insertItem(currentRecord);
              }
            } else {
              // DB row without a key in a child list
              // Every row without an ID gets a new auto-named record
              if (currentRecord == null) {
                // Auto names are row0, row1, and so on. The counter runs across the whole query,
                // not per parent.
                currentRecord = new FvDataList("row" + recordAutoCount++);
                currentParent.insertItem(currentRecord);
              }

              // Does the column already exist in this record?
              if (currentRecord.getItem(colName) != null) {
                continue;
              }

              // Special handling of drilldown docs as XML
              if (colName.startsWith("Doc")) {
                try {
                  FvDataList doc = new FvDataList(colName);
                  // Doc columns hold XML. A parsed list is flattened into the Doc element, and any
                  // other item becomes its single child.
                  IFvData docParsed = FvDataXmlStreamer.unstreamLight(new StringReader(colData));
                  if (docParsed instanceof FvDataList) {
                    doc.insertAll((FvDataList) docParsed);
                  } else {
                    doc.insertItem(docParsed);
                  }
                  currentRecord.insertItem(doc);
                } catch (IllegalStateException e) {
                  Log.e(TAG, "Unable to insert 'Doc' column into view model", e);
                }
              } else {
                // regular column
                currentRecord.insertItem(new FvDataString(colName, colData));
              }
            }
          }

          cur.moveToNext();
        }

        return result;

      } finally {
        cur.close();
      }
    }

    /**
     * Returns the first element with the given name of any nested FvDataList.
     */
    private static FvDataList walkTree(FvDataList parent, String feature)
    {
        // Depth-first, first match in insertion order. Any nested list can match, including
        // SubItems and Doc lists.
        for (IFvData fv: parent) {
            if (fv instanceof FvDataList) {
                if (feature.equals(fv.getFeature())) {
                    return (FvDataList) fv;
                }
                FvDataList inner = walkTree((FvDataList) fv, feature);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }


}

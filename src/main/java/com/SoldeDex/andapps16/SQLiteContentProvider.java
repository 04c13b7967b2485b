/*
 * Abstract ContentProvider base that holds a per-thread transaction flag.
 */
package com.SoldeDex.andapps16;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();


}

/*
 * Abstract ContentProvider base that keeps a per-thread flag for an active transaction.
 */
package com.mivorio.dev628627.app685498;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    final private ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}

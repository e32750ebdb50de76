/*
 * Abstract ContentProvider base holding one per-thread Boolean, transactionFlag.
 */
package net.SolsaDex.quranmp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}

/*
 * Stand-in for the push SDK (JPush), which no registry serves: see README.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}

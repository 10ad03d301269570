/*
 * Declares a navigator over a search result: its names, an int type tested with isType, hit and
 * value statistics, and the modifiers it holds, looked up by term. Navigators are Comparable and
 * can be detached.
 */
package no.zenlara.foundation.search.provider;

import java.util.Iterator;

public interface INavigator extends Comparable {
    /**
     * Codes to pass to isType(int).
     */
    int TYPE_STRING = 1;
    int TYPE_INTEGER = 2;
    int TYPE_DOUBLE = 3;
    int TYPE_DATETIME = 5;

    String getName();

    String getFieldName();

    String getDisplayName();

    boolean isType(int type);

    String getUnit();

    double getScore();

    int getHits();

    int getHitsUsed();

    double getHitRatio();

    int getSampleCount();

    double getMin();

    double getMax();

    double getMean();

    double getEntropy();

    Iterator modifierNames();

    Iterator modifiers(); // Of type IModifier

    int modifierCount();

    IModifier getModifier(String term);

    INavigator detach();

    boolean isDetached();
}

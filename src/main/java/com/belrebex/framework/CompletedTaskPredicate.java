/*
 * Matches BaseTask objects that have completed, so AllTasksTask can drop finished inputs with
 * removeIf; any other object throws ClassCastException.
 */
package com.belrebex.framework;

import java.util.function.Predicate;

public final class CompletedTaskPredicate implements Predicate {
    @Override
    public final boolean test(Object object) {
        return ((BaseTask) object).m_complete;
    }
}

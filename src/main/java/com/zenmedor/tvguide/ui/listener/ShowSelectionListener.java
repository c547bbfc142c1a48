/*
 * Lets a schedule list hand the tapped show to whoever listens.
 */
package com.zenmedor.tvguide.ui.listener;

import com.zenmedor.tvguide.common.TvShow;

/** Told when a show row of a schedule is tapped. */
public interface ShowSelectionListener {
    void onShowSelected(TvShow show);
}

// Stand-in for the Guillotine menu library, which is not available here: told when the menu has
// finished opening or closing.
package com.yalantis.guillotine.interfaces;

public interface GuillotineListener {

    void onGuillotineOpened();

    void onGuillotineClosed();
}

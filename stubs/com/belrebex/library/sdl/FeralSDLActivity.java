// Stand-in for the game engine's own SDL activity (com.belrebex.library.sdl.FeralSDLActivity), which ships with
// the absent native engine. The native calls are answered by the nativeframework shadow, so this loads nothing.
package com.belrebex.library.sdl;

import android.app.Activity;

public class FeralSDLActivity extends Activity
{
}

package com.teltario.selfie.render;

import android.renderscript.ScriptC;

/**
 *
 * BaseScript class that used as Renderscript base
 *
 */
public class BaseScript extends ScriptC {
  protected BaseScript() {
    // It passes id 0 and a null RenderScript, so no script object exists behind this constructor.
    super(0, null);
  }
}

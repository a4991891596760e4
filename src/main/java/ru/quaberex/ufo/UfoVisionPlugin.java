package ru.quaberex.ufo;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity beside UfoAr; the page reaches it as "UfoVision".
 */
@CapacitorPlugin(name = "UfoVision")
public class UfoVisionPlugin extends Plugin {
}

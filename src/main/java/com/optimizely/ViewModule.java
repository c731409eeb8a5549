package com.optimizely;

/** The app's views as the editor sees them; Optimizely hands one to its editor module. */
public interface ViewModule {
}

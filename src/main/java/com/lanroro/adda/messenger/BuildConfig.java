package com.lanroro.adda.messenger;

public final class BuildConfig {
}

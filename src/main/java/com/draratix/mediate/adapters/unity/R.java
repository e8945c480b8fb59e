package com.draratix.mediate.adapters.unity;

public final class R {
}

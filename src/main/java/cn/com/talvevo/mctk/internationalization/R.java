package cn.com.talvevo.mctk.internationalization;

public final class R {
}

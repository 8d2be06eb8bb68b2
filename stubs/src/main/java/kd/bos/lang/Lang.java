// Stand-in for the host platform: the languages; the stand-in runs in one.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW
}

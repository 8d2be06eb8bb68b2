// Stand-in for the host platform: a multi-language text field (the stand-in's metadata has none).
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}

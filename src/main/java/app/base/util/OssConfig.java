package app.base.util;

public class OssConfig {
}

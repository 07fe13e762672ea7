package lib.core.util;

public class TraceManager {
}

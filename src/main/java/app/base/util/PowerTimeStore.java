package app.base.util;

public class PowerTimeStore {
}

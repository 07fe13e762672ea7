package app.util;

public class FareTable {
}

package app.base.util;

public class ServerThread {
}

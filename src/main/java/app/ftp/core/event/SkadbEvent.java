package app.ftp.core.event;

public class SkadbEvent {
}

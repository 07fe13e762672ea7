package app.ftp.core.plan;

public class CommandBuilder {
}

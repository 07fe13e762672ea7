package d.e.a;

public interface f {
}

package d.e.a;

public interface c_2 {
}

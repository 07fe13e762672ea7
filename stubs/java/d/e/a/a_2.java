package d.e.a;

public interface a_2 {
}

package d.e.a;

public interface b_2 {
}

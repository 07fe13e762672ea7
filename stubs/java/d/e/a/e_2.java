package d.e.a;

public interface e_2 {
}

package d.e.b;

public class a_2 {
}

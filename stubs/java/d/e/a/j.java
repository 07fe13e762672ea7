package d.e.a;

public interface j {
}

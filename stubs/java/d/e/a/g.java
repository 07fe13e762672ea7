package d.e.a;

public interface g {
}

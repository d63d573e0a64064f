package app.display;

public final class Icon {
}

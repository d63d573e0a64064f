package game.api;

import app.resource.ImageBank;

public interface ResourceSource {
    ImageBank loadResource(int type, int index);
}

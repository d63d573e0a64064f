package app.engine.core;

import app.resource.ImageBank;

public interface SpriteOwner {
    ImageBank getSprite(int category, int id);
}

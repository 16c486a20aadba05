#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Volumetric flame cards (FireDraw): Color packs kind/attach (a), time (r) and wind x/z (g, b);
// Normal holds the local position in [-1,1]^3, UV0 the half axes.
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec3 localPos;
out float soul;
out float time;

void main() {
    vec2 wind = (Color.gb - 0.5) * 16.0;
    float height = clamp(Normal.y, 0.0, 1.0);
    // The flame leans with the wind, more towards the tip.
    vec3 pos = Position + vec3(wind.x, 0.0, wind.y) * 0.03 * height * height;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    localPos = Normal;
    float kind = mod(floor(Color.a * 255.0 + 0.5), 16.0);
    soul = (kind == 2.0 || kind == 4.0 || kind == 6.0) ? 1.0 : 0.0;
    time = Color.r * 16.0;
}

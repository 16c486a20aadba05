#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Ember billboards (FireDraw): Color packs kind (a), time (r) and wind (g, b); UV0 is the corner in [-1,1].
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec2 corner;
out float soul;
out float time;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    corner = UV0;
    float kind = mod(floor(Color.a * 255.0 + 0.5), 16.0);
    soul = kind == 2.0 ? 1.0 : 0.0;
    time = Color.r * 16.0;
}

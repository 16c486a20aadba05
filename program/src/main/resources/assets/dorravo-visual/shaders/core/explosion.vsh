#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Explosion billboards (ExplosionDraw): Color packs kind (a: 1 fireball, 3 smoke, 4 far flash), age (r),
// yield (g) and seed (b); UV0 holds scale and distance; Normal.xy the corner in [-1,1].
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

out vec2 corner;
out float kind;
out float age;
out float yieldNorm;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    corner = Normal.xy;
    kind = floor(Color.a * 255.0 + 0.5);
    age = Color.r;
    yieldNorm = Color.g;
}

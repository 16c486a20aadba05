#version 330

// Full-screen quad for the dorravo-visual post passes.
in vec4 Position;

out vec2 texCoord;

void main() {
    vec2 uv = Position.xy;
    gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
    texCoord = uv;
}
